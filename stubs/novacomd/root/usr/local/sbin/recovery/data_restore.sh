#!/bin/sh
# STAND-IN device program for the novacomd stand-in: the data_restore step; its return code is the switch DATA_RESTORE_RC.
. /etc/standin.conf
echo "pid is $$ data_restore"
echo "data_restore running"
exit $DATA_RESTORE_RC
