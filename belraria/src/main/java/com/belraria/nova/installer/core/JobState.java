/*
 * Holds a job's total size and the progress counted so far, which starts at zero.
 */
package com.belraria.nova.installer.core;

class JobState
{
    int total, count;

    JobState(int t)
    {
        total = t;
        count = 0;
    }
}
