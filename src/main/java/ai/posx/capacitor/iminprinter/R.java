package ai.posx.capacitor.iminprinter;

public final class R {
    private R() {}
}
