/*
 * Collects membership client settings through a fluent Builder and freezes them into a read-only
 * Config whose base URLs are derived at construction. Builder setters validate and store values,
 * and each returns the same Builder for chaining. build() hands the Builder to the private
 * constructor, which copies its fields, requires a server, and then resolves membershipUrl and
 * productUrl from the test flag, the optional override URL and the chosen Server.
 */
package kr.co.sysavan.pinkfongid.membership

import java.security.InvalidParameterException

class Config private constructor(builder: Builder) {
    companion object {
        private const val MEMBERSHIP_URL = "https://membership.service.example"

        private const val INTERACTIVE_URL = "https://interactive.service.example"
        private const val PTV_URL = "https://tv.service.example"

        private const val MEMBERSHIP_TEST_URL = "https://membership-test.service.example"
        private const val INTERACTIVE_TEST_URL = "https://interactive-test.service.example"
        private const val PTV_TEST_URL = "https://tv-test.service.example"

        private const val DEFAULT_RETRY = 1
        private const val DEFAULT_TIMEOUT_FOR_SERVER = 10L // 10 seconds

        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    /**
     * A Builder without setServer fails here, so build() throws IllegalArgumentException.
     */
    val server = builder.server ?: throw IllegalArgumentException()

    val retry: Int = builder.retry
    val timeout: Long = builder.timeout
    val isTest: Boolean = builder.isTest

    val isScreenVertical: Boolean = builder.isScreenVertical

    /**
     * In test mode, the base URL used instead of the membership, product and sign-in servers.
     */
    val testUrl: String? = builder.testUrl?.takeIf { builder.isTest }

    /**
     * The override wins when present. Otherwise, isTest true gives MEMBERSHIP_TEST_URL and isTest
     * false gives MEMBERSHIP_URL.
     */
    val membershipUrl = testUrl ?: if (builder.isTest) MEMBERSHIP_TEST_URL else MEMBERSHIP_URL

    /**
     * The when covers every Server value, so adding a constant needs a new branch here.
     */
    val productUrl = testUrl ?: when(server) {
        Server.Interactive -> if (builder.isTest) INTERACTIVE_TEST_URL else INTERACTIVE_URL
        Server.Pinkfongtv -> if (builder.isTest) PTV_TEST_URL else PTV_URL
    }


    enum class Server {
        /**
         * 프로덕트 서버를 Pinkfong TV로 사용.
         */
        Pinkfongtv,

        /**
         * 프로덕트 서버를 패키지로 사용.
         */
        Interactive
    }

    class Builder {

        /**
         * Membership 서버로 재시도 횟수
         */
        var retry = DEFAULT_RETRY
            private set

        /**
         * Membership 서버로부터 오는 응답에대한 타임아웃(초)
         */
        var timeout = DEFAULT_TIMEOUT_FOR_SERVER
            private set

        /**
         * 타겟 프로덕트에 따른 서버 설정.
         */
        var server: Server? = null
            private set

        var isTest = false
            private set
        var isScreenVertical = false
            private set
        var testUrl: String? = null
            private set


        fun setRetry(retry: Int): Builder {
            // Only values below 1 are rejected, so 1 itself, the default, is allowed.
            if (retry < 1) {
                throw InvalidParameterException("retry value must be greater than 1.")
            } else {
                this.retry = retry
            }

            return this
        }

        fun setTimeout(timeout: Long): Builder{
            // Same lower bound as retry: 0 or negative seconds throw, while 1 passes.
            if (timeout < 1L) {
                throw InvalidParameterException("timeout must be greater than 1 second.")
            } else {
                this.timeout = timeout
            }

            return this
        }

        fun setServer(server: Server): Builder {
            this.server = server
            return this
        }

        fun setTest(isTest: Boolean): Builder {
            // Without this flag, Config drops any testUrl, whether it was set before or after this
            // call.
            this.isTest = isTest
            return this
        }

        fun setTestUrl(testUrl: String?): Builder {
            // Empty strings become null, so they cannot displace the built-in URLs.
            this.testUrl = testUrl?.takeIf { it.isNotEmpty() }
            return this
        }

        /**
         * One-way switch: no setter turns vertical mode back off.
         */
        fun setScreenVertical(): Builder {
            this.isScreenVertical = true
            return this
        }

        fun build(): Config {
            return Config(this)
        }

    }
}
