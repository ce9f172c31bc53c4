#!/bin/sh
# STAND-IN device program for the novacomd stand-in: the data_save step; its return code is the switch DATA_SAVE_RC.
. /etc/standin.conf
echo "pid is $$ data_save"
echo "data_save running"
exit $DATA_SAVE_RC
