public final class GameState {
    static int counter;
}
