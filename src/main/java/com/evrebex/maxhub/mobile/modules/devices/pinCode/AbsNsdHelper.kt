/*
 * Finds DNS-SD services of one fixed type on the local network and resolves them one at a time,
 * keeping a list of resolved entries that subclasses hear about through two abstract callbacks.
 * initializeNsd must run before discoverServices, because the discovery listener passes found
 * services to the resolve listener that initializeNsd creates. A found service goes straight to
 * resolveService when no resolve is in flight; otherwise it waits in a queue that the resolve
 * callbacks drain. A lost service is removed by name from both the queue and the resolved list
 * before the subclass is told.
 */
package com.evrebex.maxhub.mobile.modules.devices.pinCode

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.util.Collections
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Network Service Discovery (NSD) Helper
 */
abstract class AbsNsdHelper(val context: Context) {
    companion object {
        const val NSD_SERVICE_TYPE = "_maxhubmobile._tcp."
    }

    /**
     * Nullable because getSystemService may return null; every use goes through ?., so a missing
     * manager makes each call a no-op.
     */
    val nsdManager: NsdManager? = context.getSystemService(Context.NSD_SERVICE) as NsdManager?

    private var discoveryListener: NsdManager.DiscoveryListener? = null
    private var resolveListener: NsdManager.ResolveListener? = null
    /**
     * True while a resolveService call is outstanding. Only the caller that flips it from false to
     * true starts a resolve, and it goes back to false only when the queue is found empty.
     */
    private val resolveListenerBusy = AtomicBoolean(false)
    private val pendingNsdServices = ConcurrentLinkedQueue<NsdServiceInfo>()

    /**
     * Synchronized wrapper: single calls are locked, but iteration must hold the list's own
     * monitor, as onServiceLost does.
     */
    var resolvedNsdServices = Collections.synchronizedList(mutableListOf<NsdServiceInfo>())

    abstract fun onNsdServiceResolved(service: NsdServiceInfo)
    abstract fun onNsdServiceLost(service: NsdServiceInfo)


    fun initializeNsd() {
        initializeResolveListener()
    }

    private fun initializeDiscoveryListener() {
        discoveryListener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    stopDiscovery()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                try {
                    nsdManager?.stopServiceDiscovery(this)
                    println("Unreached")
                } catch (e: Exception) {
                    println("Caught Exception")
                }
            }

            override fun onDiscoveryStarted(regType: String) {}

            override fun onServiceFound(service: NsdServiceInfo) {
                if (service.serviceType == NSD_SERVICE_TYPE) {
                    // Example: if A and B are found in quick succession, A wins the flag and is
                    // resolved while B is queued until A's callback polls it.
                    if (resolveListenerBusy.compareAndSet(false, true)) {
                        nsdManager?.resolveService(service, resolveListener)
                    } else {
                        pendingNsdServices.add(service)
                    }
                }
            }

            override fun onServiceLost(service: NsdServiceInfo) {
                val iterator = pendingNsdServices.iterator()
                while (iterator.hasNext()) {
                    if (iterator.next().serviceName == service.serviceName) {
                        iterator.remove()
                    }
                }
                synchronized(resolvedNsdServices) {
                    val resolvedIterator = resolvedNsdServices.iterator()
                    while (resolvedIterator.hasNext()) {
                        if (resolvedIterator.next().serviceName == service.serviceName) {
                            resolvedIterator.remove()
                        }
                    }
                }
                onNsdServiceLost(service)
            }

            override fun onDiscoveryStopped(serviceType: String) {}
        }
    }

    private fun initializeResolveListener() {
        resolveListener = object : NsdManager.ResolveListener {
            override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                try {
                    resolveNextInQueue()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun onServiceResolved(service: NsdServiceInfo) {
                try {
                    resolvedNsdServices.add(service)
                    onNsdServiceResolved(service)
                    resolveNextInQueue()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    fun discoverServices() {
        try {
            // Stops any earlier search and builds a fresh listener, so repeated calls never
            // register the same listener object twice.
            stopDiscovery()
            initializeDiscoveryListener()
            nsdManager?.discoverServices(
                NSD_SERVICE_TYPE,
                NsdManager.PROTOCOL_DNS_SD,
                discoveryListener
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun stopDiscovery() {
        try {
            discoveryListener?.let {
                nsdManager?.stopServiceDiscovery(it)
                // Cleared only after the stop call returns, so a stop that throws leaves the
                // listener in place.
                discoveryListener = null
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }


    private fun resolveNextInQueue() {
        try {
            pendingNsdServices.poll()?.also {
                // Hands the next queued service to the resolver while the flag stays true. An
                // empty queue resets the flag so the next found service starts a new resolve.
                nsdManager?.resolveService(it, resolveListener)
            } ?: resolveListenerBusy.set(false)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
