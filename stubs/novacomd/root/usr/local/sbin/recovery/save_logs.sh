#!/bin/sh
# STAND-IN device program for the novacomd stand-in: the save_logs step; its return code is the switch SAVE_LOGS_RC.
. /etc/standin.conf
echo "pid is $$ save_logs"
echo "save_logs running"
exit $SAVE_LOGS_RC
