package app.route;

/**
 * Outcome of a delegated issuer import: returned when the certificate is installed or was already
 * installed byte for byte; every failure throws instead.
 */
public final class ImportResult {
}
