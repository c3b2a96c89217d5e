/*
 * Wraps an int that threads can block on: waitFor loops on wait() until the value equals n, and
 * increment and decrement call notifyAll so each waiter rechecks.
 */
package net.melvorix.kagetaka.rendering;

/**
 * 待機可能なカウンタクラス
 */
public class Counter {
  int number = 0;

  Counter(int n) {
    number = n;
  }

  /**
   * インクリメント.
   * @return 変更後の値
   */
  public synchronized int increment() {
    ++number;
    notifyAll();
    return number;
  }

  public synchronized int decrement() {
    --number;
    notifyAll();
    return number;
  }

  synchronized int current() {
    return number;
  }

  /**
   * "n"になるまでwaitする
   */
  synchronized void waitFor(int n) throws InterruptedException {
    while (number != n)  {
      wait();
    }
  }
}
