package unnamed;

/**
 * Thrown by the in-game menu's Quit; the level loop and MainPRG.run() catch it.
 */
public final class QuitSignal extends RuntimeException
{
}
