package control;

public final class MapController {
}
