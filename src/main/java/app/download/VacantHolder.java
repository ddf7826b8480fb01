/*
 * Final class holding no fields and offering no methods.
 */
package app.download;

public final class VacantHolder {
}
