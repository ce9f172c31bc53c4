#!/bin/sh
# STAND-IN device program for the novacomd stand-in: the pre_check step; its return code is the switch PRE_CHECK_RC.
. /etc/standin.conf
echo "pid is $$ pre_check"
echo "pre_check running"
exit $PRE_CHECK_RC
