/*
 * Exposes a file-private string through a read-only top-level property.
 */
package unnamed

private var key: String = "YOUR_BASE64_ENCODED_PUBLIC_KEY"

/**
 * The getter returns key on each access, and outside code cannot assign it.
 */
val publicKey: String
	get() = key
