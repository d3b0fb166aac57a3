/*
 * Logger format strategy that applies no formatting, passing priority, tag and message straight
 * through to the library's logcat strategy.
 */
package com.evrebex.maxhub.log;

import com.orhanobut.logger.FormatStrategy;
import com.orhanobut.logger.LogStrategy;
import com.orhanobut.logger.LogcatLogStrategy;

public class AndroidLogStrategy implements FormatStrategy {

    private LogStrategy mLogStrategy;

    public AndroidLogStrategy () {
        mLogStrategy = new LogcatLogStrategy();
    }

    @Override
    public void log(int priority, String tag, String message) {
        mLogStrategy.log(priority, tag, message);
    }
}
