// Stand-in for the maker's social SDK (com.dorromex.social.entity.platform.CommPlatConfigBean), not served by any registry.
package com.dorromex.social.entity.platform

import com.dorromex.social.config.PlatformType

class CommPlatConfigBean(val name: PlatformType, val appkey: String)
