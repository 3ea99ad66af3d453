package dravovia.lib;

public final class R {
    private R(){}
}
