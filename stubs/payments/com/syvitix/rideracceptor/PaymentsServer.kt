// Stand-in for the payments server (https://payments.example in PlanRepository), the app maker's own
// server, which can't be had here. Compiled with the tests only. It listens on a free port of the
// loopback address and answers the two endpoints that PlanRepository calls, from the prices and
// orders that whoever starts it gives it.
package com.syvitix.rideracceptor

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

/**
 * [prices] maps a country code to what the config endpoint answers for it; a country that is not
 * there is refused. Orders are held by id until [stop].
 */
class PaymentsServer(private val prices: Map<String, CountryPrices>) {
    /** [plans] maps a plan id to its amount. */
    class CountryPrices(val gateway: String, val gatewayLabel: String, val currency: String, val plans: Map<String, String>)

    private class Order(val gateway: String, var status: String)

    private val orders = ConcurrentHashMap<String, Order>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)

    /** The address to save as the "payment_server" preference, e.g. "http://127.0.0.1:41234". */
    val address: String
        get() = "http://${server.address.address.hostAddress}:${server.address.port}"

    init {
        server.createContext("/api/rider/payment/config") { exchange ->
            val query = query(exchange)
            val country = query["country"].orEmpty().uppercase()
            val found = prices[country]
            if (found == null) {
                reply(exchange, 404, JSONObject().put("message", "No prices for country $country"))
            } else {
                reply(exchange, 200, JSONObject()
                    .put("gateway", found.gateway)
                    .put("gatewayLabel", found.gatewayLabel)
                    .put("currency", found.currency)
                    .put("country", country)
                    .put("plans", JSONObject(found.plans)))
            }
        }
        server.createContext("/api/rider/payment/status") { exchange ->
            val orderId = query(exchange)["order_id"].orEmpty()
            val order = orders[orderId]
            when {
                orderId.isBlank() -> reply(exchange, 400, JSONObject().put("message", "order_id is required"))
                order == null -> reply(exchange, 404, JSONObject().put("status", "NOT_FOUND").put("activated", false))
                else -> reply(exchange, 200, JSONObject()
                    .put("status", order.status)
                    .put("activated", order.status == "PAID")
                    .put("gateway", order.gateway))
            }
        }
    }

    fun start(): PaymentsServer = also { server.start() }

    fun stop() = server.stop(0)

    /** Holds a new order, "ACTIVE" until [pay]. */
    fun addOrder(orderId: String, gateway: String) {
        orders[orderId] = Order(gateway, "ACTIVE")
    }

    fun pay(orderId: String) {
        orders.getValue(orderId).status = "PAID"
    }

    private fun query(exchange: HttpExchange): Map<String, String> =
        exchange.requestURI.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (name, value) = it.split("=", limit = 2)
            URLDecoder.decode(name, "UTF-8") to URLDecoder.decode(value, "UTF-8")
        }

    private fun reply(exchange: HttpExchange, code: Int, body: JSONObject) {
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
