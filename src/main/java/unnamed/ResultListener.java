package unnamed;

/**
 * Told that the transaction holding its token has ended or must end.
 */
public interface ResultListener {
    /**
     * RequestQueue closes the transaction stored in the token's request map.
     */
    public void complete(Object token);
}
