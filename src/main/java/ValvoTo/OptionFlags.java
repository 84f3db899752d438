/*
 * Holds four option switches. A new instance is readable and writable but neither sorted nor
 * cached.
 */
package ValvoTo;

class OptionFlags {

    public boolean readable = true;
    public boolean writable = true;
    public boolean sorted = false;
    public boolean cached = false;

}
