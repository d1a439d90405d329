// Replacement for the terrain server (topo.example), a host this machine has no copy of: builds
// the texture PNG and the self-contained glTF terrain for the requested bounds, from a made-up
// relief (no elevation data), and answers errors the way the app expects.
// Run: java stubs/servers/TopoServer.java [port]   (default 8090; port 0 picks a free one)
// Not part of the app's build (pom.xml excludes stubs/servers).

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class TopoServer {

    private static final int TEXTURE_SIZE = 256;
    private static final int GRID = 64;
    private static final double METRES_PER_DEGREE = 111320;
    // like the radar survey the service draws on: no data north of 60° N or south of 56° S
    private static final double NORTH_LIMIT = 60, SOUTH_LIMIT = -56;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/suntopomap", exchange -> answer(exchange, "image/png", true));
        server.createContext("/suntopoterrain", exchange -> answer(exchange, "model/gltf+json", false));
        server.start();
        System.out.println("TopoServer listening on port " + server.getAddress().getPort());
        System.out.flush();
    }

    private static void answer(HttpExchange exchange, String type, boolean texture) throws IOException {
        byte[] body;
        int status = 200;
        try {
            double[] b = bounds(exchange.getRequestURI().getRawQuery());
            if (b[0] > NORTH_LIMIT || b[1] < SOUTH_LIMIT) {
                status = 503;
                body = "Error: File not existing".getBytes(StandardCharsets.UTF_8);
            } else {
                body = texture ? texture(b) : terrain(b);
            }
        } catch (IllegalArgumentException e) {
            status = 503;
            body = ("Error: " + e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? type : "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {north, south, east, west} from the query, checked. */
    static double[] bounds(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null)
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2)
                    values.put(kv[0], kv[1]);
            }
        double[] b = new double[4];
        String[] names = {"N_bound", "S_bound", "E_bound", "W_bound"};
        for (int i = 0; i < 4; i++) {
            try {
                b[i] = Double.parseDouble(values.get(names[i]));
            } catch (NullPointerException | NumberFormatException e) {
                throw new IllegalArgumentException("Bounds missing or not numbers");
            }
        }
        if (b[0] <= b[1] || b[2] <= b[3] || b[0] > 90 || b[1] < -90)
            throw new IllegalArgumentException("Bounds out of order or range");
        return b;
    }

    /** Made-up relief in metres: a few broad hills and valleys, the same wherever it is asked. */
    static double height(double latitude, double longitude) {
        double x = Math.toRadians(longitude) * 1500, y = Math.toRadians(latitude) * 1500;
        return 600 + 300 * Math.sin(x) * Math.cos(y) + 150 * Math.sin(2.3 * y + 0.7) + 80 * Math.cos(3.1 * x - 1.9 * y);
    }

    private static byte[] texture(double[] b) throws IOException {
        BufferedImage image = new BufferedImage(TEXTURE_SIZE, TEXTURE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int row = 0; row < TEXTURE_SIZE; row++)
            for (int column = 0; column < TEXTURE_SIZE; column++) {
                double latitude = b[0] - (b[0] - b[1]) * (row + 0.5) / TEXTURE_SIZE;
                double longitude = b[3] + (b[2] - b[3]) * (column + 0.5) / TEXTURE_SIZE;
                // low ground green, higher ground brown, the tops light grey
                double t = Math.max(0, Math.min(1, (height(latitude, longitude) - 100) / 1000));
                int red = (int) (60 + 160 * t), green = (int) (140 + 60 * t - 40 * t * t), blue = (int) (50 + 170 * t * t);
                image.setRGB(column, row, red << 16 | green << 8 | blue);
            }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /**
     * A glTF 2.0 grid over the bounds, positions in metres (x east, y up, z south) around the
     * centre, texture coordinates over terrain.map.png, the buffer inlined as a data URI.
     */
    private static byte[] terrain(double[] b) {
        double centerLatitude = (b[0] + b[1]) / 2, centerLongitude = (b[2] + b[3]) / 2;
        double eastScale = METRES_PER_DEGREE * Math.cos(Math.toRadians(centerLatitude));
        int vertices = (GRID + 1) * (GRID + 1), indices = GRID * GRID * 6;
        ByteBuffer buffer = ByteBuffer.allocate(vertices * 20 + indices * 2).order(ByteOrder.LITTLE_ENDIAN);
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        for (int row = 0; row <= GRID; row++)
            for (int column = 0; column <= GRID; column++) {
                double latitude = b[0] - (b[0] - b[1]) * row / GRID;
                double longitude = b[3] + (b[2] - b[3]) * column / GRID;
                float[] p = {(float) ((longitude - centerLongitude) * eastScale),
                        (float) height(latitude, longitude),
                        (float) ((centerLatitude - latitude) * METRES_PER_DEGREE)};
                for (int i = 0; i < 3; i++) {
                    buffer.putFloat(p[i]);
                    min[i] = Math.min(min[i], p[i]);
                    max[i] = Math.max(max[i], p[i]);
                }
            }
        for (int row = 0; row <= GRID; row++)
            for (int column = 0; column <= GRID; column++) {
                buffer.putFloat((float) column / GRID);
                buffer.putFloat((float) row / GRID);
            }
        for (int row = 0; row < GRID; row++)
            for (int column = 0; column < GRID; column++) {
                int corner = row * (GRID + 1) + column;
                for (int i : new int[]{corner, corner + GRID + 1, corner + 1, corner + 1, corner + GRID + 1, corner + GRID + 2})
                    buffer.putShort((short) i);
            }
        String data = Base64.getEncoder().encodeToString(buffer.array());
        String json = String.format(Locale.ROOT, "{\"asset\":{\"version\":\"2.0\",\"generator\":\"TopoServer\"},"
                + "\"scene\":0,\"scenes\":[{\"nodes\":[0]}],\"nodes\":[{\"mesh\":0}],"
                + "\"meshes\":[{\"primitives\":[{\"attributes\":{\"POSITION\":0,\"TEXCOORD_0\":1},\"indices\":2,\"material\":0}]}],"
                + "\"materials\":[{\"pbrMetallicRoughness\":{\"baseColorTexture\":{\"index\":0}}}],"
                + "\"textures\":[{\"source\":0}],\"images\":[{\"uri\":\"terrain.map.png\"}],"
                + "\"buffers\":[{\"byteLength\":%d,\"uri\":\"data:application/octet-stream;base64,%s\"}],"
                + "\"bufferViews\":[{\"buffer\":0,\"byteOffset\":0,\"byteLength\":%d},{\"buffer\":0,\"byteOffset\":%d,\"byteLength\":%d},"
                + "{\"buffer\":0,\"byteOffset\":%d,\"byteLength\":%d}],"
                + "\"accessors\":[{\"bufferView\":0,\"componentType\":5126,\"count\":%d,\"type\":\"VEC3\",\"min\":[%f,%f,%f],\"max\":[%f,%f,%f]},"
                + "{\"bufferView\":1,\"componentType\":5126,\"count\":%d,\"type\":\"VEC2\"},"
                + "{\"bufferView\":2,\"componentType\":5123,\"count\":%d,\"type\":\"SCALAR\"}]}",
                buffer.capacity(), data,
                vertices * 12, vertices * 12, vertices * 8,
                vertices * 20, indices * 2,
                vertices, min[0], min[1], min[2], max[0], max[1], max[2],
                vertices, indices);
        return json.getBytes(StandardCharsets.UTF_8);
    }
}
