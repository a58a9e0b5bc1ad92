package trewa.bd.trapi.factory;

/**
 * Stand-in for the Trewa library: the base of the factories that create the engine's APIs.
 */
public abstract class TrAPIFactory {
}
