#!/usr/bin/env bash
# Starts the stand-in hospital site (HospitalSite.java) in the background on ports 80 and 443 and
# waits until it answers. The site ends when the process that ran this script ends: Maven in a test
# run, else the user's shell. Its certificate for the hospital hosts is made here with keytool, and
# run/truststore.p12 is what the app's JVM trusts (see the surefire argLine in pom.xml).
set -euo pipefail
cd "$(dirname "$0")"
mkdir -p run
if [ -f run/site.pid ] && kill -0 "$(cat run/site.pid)" 2>/dev/null; then
  kill "$(cat run/site.pid)"; sleep 1
fi
if [ ! -f run/site.p12 ]; then
  san=$(grep -v '^#' hosts | tr ' ' '\n' | grep example | sed 's/^/dns:/' | paste -sd, -)
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=hospital-site \
    -ext "SAN=$san" -storetype PKCS12 -keystore run/site.p12 -storepass changeit >/dev/null 2>&1
  keytool -exportcert -alias site -keystore run/site.p12 -storepass changeit -file run/site.crt >/dev/null 2>&1
  rm -f run/truststore.p12
  keytool -importcert -noprompt -alias site -file run/site.crt -storetype PKCS12 -keystore run/truststore.p12 \
    -storepass changeit >/dev/null 2>&1
fi
: > run/site.log
nohup java -Djava.awt.headless=true HospitalSite.java data run/site.p12 run/site.log "$PPID" > run/site.out 2>&1 &
echo $! > run/site.pid
for _ in $(seq 1 60); do
  grep -q "site ready" run/site.log && { echo "hospital site ready (pid $(cat run/site.pid))"; exit 0; }
  kill -0 "$(cat run/site.pid)" 2>/dev/null || break
  sleep 0.5
done
cat run/site.out >&2
echo "hospital site did not start" >&2
exit 1
