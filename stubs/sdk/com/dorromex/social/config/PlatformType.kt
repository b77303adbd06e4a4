// Stand-in for the maker's social SDK (com.dorromex.social.config.PlatformType), not served by any registry.
package com.dorromex.social.config

enum class PlatformType {
    WEIXIN, WEIXIN_CIRCLE, QQ
}
