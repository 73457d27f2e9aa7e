/*
 * Scopes that SecurityManager.contains can switch on by name.
 */
package fox.core.security;

public enum SecurityScope {
    Http
}
