/*
 * Plain mutable holder for push registration values: three strings, four flags and two longs. It
 * has no logic, so callers set and read every field directly and own their meaning.
 */
package app.update;

/**
 * Push registration state kept in the "fcm" preferences; a plain holder, so Kotlin sees platform
 * types.
 */
public final class RegistrationState {
    public String owner;
    public String pending;
    public String confirmed;
    public boolean categories;
    public boolean used;
    public boolean deleting;
    public boolean clear;
    public long registered;
    public long off;
}
