/*
 * Public subclass of BaseCompatView that declares nothing of its own.
 */
package app.download;

public class CompatView extends BaseCompatView {
}
