#!/bin/sh
# STAND-IN device program for the novacomd stand-in: the restore_logs step; its return code is the switch RESTORE_LOGS_RC.
. /etc/standin.conf
echo "pid is $$ restore_logs"
echo "restore_logs running"
exit $RESTORE_LOGS_RC
