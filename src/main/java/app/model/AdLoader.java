package app.model;

/**
 * The loader that goes with an AdConfig (supplied by an AdConfigSource).
 */
public interface AdLoader {
}
