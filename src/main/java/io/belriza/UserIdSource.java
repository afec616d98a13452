/*
 * BelriZaSdk maps BelriZa to its own user id and NoUserId to an explicit null.
 */
package io.belriza;

/**
 * Which user id an integration receives: the SDK's own, or none.
 */
public enum UserIdSource {
    BelriZa,
    NoUserId
}
