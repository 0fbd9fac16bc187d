// Stand-in for the JavaSteam library's log-on reply.
package `in`.dragonbra.javasteam.steam.handlers.steamuser.callback

import `in`.dragonbra.javasteam.enums.EResult

class LoggedOnCallback(val result: EResult)
