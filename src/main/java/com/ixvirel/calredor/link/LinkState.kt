package com.ixvirel.calredor.link

/** Immutable snapshot of the link state. */
data class LinkState(
    val txOn: Boolean = false,
    val txConnected: Boolean = false,
    val txTarget: String = "",
    val txStatus: String = "",
    val txSource: String = "",
    val txPackets: Long = 0,
    val txKbps: Int = 0,
    val txRtt: Int = -1,
    val txPeerLoss: Float = -1f,
    val txPeerLatency: Int = -1,

    val rxOn: Boolean = false,
    val rxPeer: String? = null,
    val rxStatus: String = "",
    val rxPackets: Long = 0,
    val rxLost: Long = 0,
    val rxBufMs: Int = 0,
    val rxLatency: Int = -1,
    val rxInjecting: Boolean = false,
    val rxPlayback: Boolean = false,

    val proto: Int = 0,
    val code: String = "",
    val txCodec: String = "",
    val txPhase: Int = 0,
    val txError: Boolean = false,
    val txTransport: String = "",

    val saved: List<SavedDevice> = emptyList(),
    val auto: Boolean = true,
    val addrs: List<MmNet.LocalAddr> = emptyList(),
    val searchEmpty: Boolean = false,

    val biDir: Boolean = false,
    val vcRemote: Boolean = false,
    val vcPeer: String = "",
    val vcPeerMissing: Boolean = false,
    val modeNote: String = "",
    val vcNode: Boolean = false,
    val vcServing: String = "",
    val vcNodeLine: String = "",
    val e2eMs: Int = -1,
    val e2eSrc: String = "",
    val vcSegLine: String = "",
    val txCrypto: String = "",
    val rxCrypto: String = "",
    val tunnelHint: String = "",

    val plainOn: Boolean = false,
    val monMode: Int = 0,
    val monGain: Int = 0,
    val monSrc: String = "",
    val monMs: Int = -1,
    val jitterMs: Float = 0f,

    val overlay: Boolean = false,
    val vcNodeDn: Int = 0,
    val vcNodeGate: Boolean = true,
    val vcNodeVp: Boolean = true,

    // my identity + devices
    val name: String = "",
    val ips: List<String> = emptyList(),
    val devices: List<LinkDevice> = emptyList(),
    val discovering: Boolean = false,

    val rxWant: Boolean = false,
    val vcAuto: Boolean = true,

    // send options: prefer Opus (else PCM), audio over TCP only
    val opus: Boolean = true,
    val tcpOnly: Boolean = false,
)
