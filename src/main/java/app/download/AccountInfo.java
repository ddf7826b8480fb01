package app.download;

/** Held by BrowserSettings (field accountInfo); nothing reads it yet. */
public class AccountInfo {
}
