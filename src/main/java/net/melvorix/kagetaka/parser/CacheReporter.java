/*
 * Wraps a real Reporter so that, between pause() and restart(), category and level reports are
 * stored as Report objects instead of delivered. restart(false) then replays them to the real
 * reporter and restart(true) drops them; both leave the wrapper passing every report straight
 * through. Throwable reports and isReported queries always go to the real reporter.
 */
package net.melvorix.kagetaka.parser;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.rendering.Content;
import net.melvorix.kagetaka.rendering.Reporter;
import net.melvorix.kagetaka.rendering.Request;

/**
 * エンコーディング決定までの一時処理用{@link Reporter}。
 * 一時停止中は全てのレポートを保管します。
 * {@link #restart(boolean)}が呼ばれると、保管したレポートを本物の
 * Reporterに渡すか破棄し、以降は本物のReporterに処理を移譲します。
 */
class CacheReporter implements Reporter {
    private Reporter reporter = null;
    private Queue reportQueue = null;
	/**
	 * Starts true, so nothing is stored until pause() is called; TagParser pauses it right after
	 * constructing it.
	 */
	private boolean run = true;

    CacheReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    public synchronized void report(int category, int level, int function, Content content,
                                    int line, int column, String source, String message) {
        if (run) {
            reporter.report(category, level, function, content, line, column, source, message);
        } else {
            // The store is created lazily and set back to null by restart, so a later pause starts
            // from an empty store.
            if (reportQueue==null) { reportQueue=new Queue(); }
            reportQueue.put(new Report(category, level, function, content, line, column, source, message));
        }
    }

    /**
     * Exceptions are not held back.
     */
    public void report(Throwable throwable, Request request) {
        reporter.report(throwable, request);
    }

    /**
     * The answer is always taken from the real reporter, even while paused.
     */
    public boolean isReported(int category, int level) {
        return reporter.isReported(category, level);
    }

	/**
	 * run is set inside the same lock as report(), so a report arriving during the replay waits
	 * and is delivered after all stored ones.
	 */
	synchronized void restart(boolean discard) {
		run = true;
		if (!discard && reportQueue!=null) {
            Report r=null;
            while ((r=(Report)reportQueue.get())!=null) {
			    reporter.report(r.category, r.level, r.function, r.content,
			                    r.line, r.column, r.source, r.message);
            }
		}
        reportQueue = null;
	}

	synchronized void pause() {
		run = false;
	}
	
    private class Report {
        private int category;
        private int level;
        private int function;
        private Content content;
        private int line;
        private int column;
        private String source;
        private String message;

        private Report(int category, int level, int function, Content content,
                       int line, int column, String source, String message) {
            super();
            this.category = category;
            this.level = level;
            this.function = function;
            this.content = content;
            this.line = line;
            this.column = column;
            this.source = source;
            this.message = message;
        }
    }
}
