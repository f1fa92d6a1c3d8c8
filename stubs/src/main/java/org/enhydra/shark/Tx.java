// Stand-in for the workflow engine (Enhydra Shark / DODS): a small working replacement, not the engine itself.
package org.enhydra.shark;

import org.enhydra.shark.api.SharkTransaction;
import org.enhydra.shark.api.client.wfbase.BaseException;

/** Runs engine work that the caller gave no transaction for in a transaction of its own. */
final class Tx {

	interface Work<T> {
		T run(SharkTransaction t) throws Exception;
	}

	private Tx() {
	}

	static SharkTransaction open() throws BaseException {
		try {
			return Shark.getInstance().createTransaction();
		} catch (Exception e) {
			throw new BaseException("Cannot open engine transaction", e);
		}
	}

	/** Ends a transaction of its own: the process locks it took are released with it (no caller can). */
	static void close(SharkTransaction t) {
		try {
			Shark.getInstance().unlockProcesses(t);
		} catch (Exception ignored) {
			// the transaction is released all the same
		}
		try {
			t.release();
		} catch (Exception ignored) {
			// nothing more to do with it
		}
	}

	/** Reads in a transaction of its own. */
	static <T> T read(Work<T> w) throws BaseException {
		SharkTransaction t = open();
		try {
			return w.run(t);
		} catch (BaseException e) {
			throw e;
		} catch (Exception e) {
			throw new BaseException(e.getMessage(), e);
		} finally {
			close(t);
		}
	}

	/** Changes in a transaction of its own, committed when the work succeeds. */
	static <T> T write(Work<T> w) throws Exception {
		SharkTransaction t = open();
		try {
			T r = w.run(t);
			t.commit();
			return r;
		} catch (Exception e) {
			try {
				t.rollback();
			} catch (Exception ignored) {
				// the original failure is what matters
			}
			throw e;
		} finally {
			close(t);
		}
	}
}
