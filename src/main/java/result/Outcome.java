package result;

/**
 * The outcome that an app.callback.ResultCallback shows and reports on. It is only named as a
 * parameter type there; no member of it is used.
 */
public class Outcome {
}
