package quarivia;

/**
 * The relay part of the API server; the server holds a slot for it and no job uses it.
 */
public class RelayHandler {
}
