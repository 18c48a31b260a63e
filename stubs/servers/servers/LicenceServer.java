package servers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the camera library's licence server (api.cloudservice.example, asked by
 * com.zenlavik.util.ServerClient): it always refuses. A refusal is an HTTP error status, which
 * ServerClient reads as a failed call, with the reason in the body.
 */
public class LicenceServer implements StubServer.Service {

    /** The paths asked, for tests to look at. */
    public final List<String> requests = new ArrayList<>();

    @Override
    public synchronized StubServer.Response handle(StubServer.Request request) {
        requests.add(request.method + " " + request.path);
        return StubServer.Response.json(403, Json.obj("error", Json.obj("code", 403L, "message", "Client not licensed")));
    }
}
