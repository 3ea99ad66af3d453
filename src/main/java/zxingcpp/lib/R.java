package zxingcpp.lib;

public final class R {
    private R(){}
}
