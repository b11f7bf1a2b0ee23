package kd.bos.openapi.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.linkcenter.plugin.controller.BillController;

// Stand-in for the host platform (not its real code): the gateway that plays the host's part. It serves
// POST <ApiMapping><ApiPostMapping> for every method of BillController on localhost, port from the
// system property port (8080 when unset): the JSON body becomes the method's argument, the result goes
// back as JSON, and an exception thrown out of a method answers 500 with its message.
public class ApiGateway {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(System.getProperty("port", "8080")));
        System.out.println("ApiGateway listening on http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        BillController controller = new BillController();
        String base = BillController.class.getAnnotation(ApiMapping.class).value();
        for (Method method : BillController.class.getMethods()) {
            ApiPostMapping mapping = method.getAnnotation(ApiPostMapping.class);
            if (mapping != null) {
                server.createContext(base + mapping.value(), exchange -> handle(exchange, controller, method));
            }
        }
        server.start();
        return server;
    }

    private static void handle(HttpExchange exchange, Object controller, Method method) throws IOException {
        int status = 200;
        String answer;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
                answer = "POST only";
            } else {
                Object[] arguments = method.getParameterCount() == 0 ? new Object[0]
                        : new Object[]{JSON.parseObject(exchange.getRequestBody(), StandardCharsets.UTF_8, method.getGenericParameterTypes()[0])};
                answer = JSON.toJSONString(method.invoke(controller, arguments), SerializerFeature.WriteDateUseDateFormat);
            }
        } catch (InvocationTargetException e) {
            status = 500;
            answer = String.valueOf(e.getCause().getMessage());
        } catch (RuntimeException | IllegalAccessException e) {
            status = 500;
            answer = String.valueOf(e.getMessage());
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (status == 200 ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
