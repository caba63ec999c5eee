// Stand-in for the maker's de.galberex.usr package, which cannot be had: the web server only passes users
// around (PbOptional<UsrUser>, PbRcReferences.copy), so the type has no members; users compare by identity.
package de.galberex.usr;

/**
 * A user of the application.
 */
public final class UsrUser {
}
