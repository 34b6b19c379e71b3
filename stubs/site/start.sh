#!/usr/bin/env bash
echo "site start placeholder"
