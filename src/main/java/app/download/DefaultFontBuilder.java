package app.download;

/** The builder of devices below API 24 without the hidden FontFamily class: one font file at a time. */
public class DefaultFontBuilder extends BaseFontBuilder {
}
