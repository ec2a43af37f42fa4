/*
 * Stand-in for the Maven repository server that publish_maven_url names, which is not served here.
 * Start: groovy stubs/MavenRepository.groovy <port> <directory> <user> <password>
 * PUT stores the body under the directory at the request path, GET serves a stored file (404 when
 * absent); a request without the right Basic credentials gets 401. Returns the started server.
 */
import com.sun.net.httpserver.HttpServer

File root = new File(args[1])
String credentials = 'Basic ' + "${args[2]}:${args[3]}".bytes.encodeBase64()
HttpServer server = HttpServer.create(new InetSocketAddress('localhost', args[0] as int), 0)
server.createContext('/') { exchange ->
    File file = new File(root, exchange.requestURI.path)
    if (exchange.requestHeaders.getFirst('Authorization') != credentials) {
        exchange.responseHeaders.add('WWW-Authenticate', 'Basic realm="repository"')
        exchange.sendResponseHeaders(401, -1)
    } else if (exchange.requestMethod == 'PUT') {
        file.parentFile.mkdirs()
        file.bytes = exchange.requestBody.bytes
        exchange.sendResponseHeaders(201, -1)
    } else if (file.file) {
        exchange.sendResponseHeaders(200, file.length())
        exchange.responseBody << file.bytes
    } else {
        exchange.sendResponseHeaders(404, -1)
    }
    exchange.close()
}
server.start()
println "Maven repository at http://localhost:${server.address.port}/ in ${root.absolutePath}"
server
