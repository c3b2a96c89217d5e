package net.melvorix.kagetaka.rendering;

/**
 * 描画の中止を伝える例外.<br>
 * Thrown when a wait inside the engine thread is interrupted; Conductor catches it and ends the
 * draw.
 */
public class StopException extends RuntimeException {

  public StopException(String message) {
    super(message);
  }
}
