package net.melvorix.kagetaka.build;

import net.prinerex.util.Queue;
import net.melvorix.kagetaka.Reporter;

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
	 * Starts in pass-through mode. Reports are stored only after pause().
	 */
	private boolean run = true;

    CacheReporter(Reporter reporter) {
        this.reporter = reporter;
    }

    /**
     * While paused, reports are stored in arrival order and the queue is created lazily on the
     * first one.
     */
    public synchronized void report(int level, String message, int line, int column) {
        if (run) {
            reporter.report(level, message, line, column);
        } else {
            if (reportQueue==null) { reportQueue=new Queue(); }
            reportQueue.put(new Report(level, message, line, column));
        }
    }

    /**
     * The level is always taken from the real reporter, even while paused.
     */
    public int getLevel() {
        return reporter.getLevel();
    }

	/**
	 * With discard set, stored reports are dropped. Either way the queue is released, so a later
	 * pause starts empty.
	 */
	synchronized void restart(boolean discard) {
		run = true;
		if (!discard && reportQueue!=null) {
            Report r=null;
            while ((r=(Report)reportQueue.get())!=null) {
			    reporter.report(r.level, r.message, r.line, r.column);
            }
		}
        reportQueue = null;
	}

	synchronized void pause() {
		run = false;
	}
	
    private class Report {
        private int level;
        private String message;
        private int line;
        private int column;

        private Report(int level, String message, int line, int column) {
            super();
            this.level = level;
            this.message = message;
            this.line = line;
            this.column = column;
        }
    }
}
