package dev.capsule.format

import org.junit.jupiter.api.Test

/** Both self-check programs throw on the first check that fails. */
class SelfCheckTest {
    @Test
    fun `format self-check passes`() = main()

    @Test
    fun `provision self-check passes`() = dev.capsule.provision.main()
}
