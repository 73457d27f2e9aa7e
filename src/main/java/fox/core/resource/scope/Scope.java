package fox.core.resource.scope;

public enum Scope {
    LocalScope("local://"),
    LocalCacheScope("localCache://"),
    LocalExtScope("localExt://"),
    LocalExtCacheScope("localExtCache://");

    private String protocol;

    Scope(String protocol) {
        this.protocol = protocol;
    }

    public String getProtocol() {
        return protocol;
    }

    public boolean match(String path) {
        return path != null && path.startsWith(protocol);
    }
}
