// Stand-in for the JavaSteam library's connection callbacks.
package `in`.dragonbra.javasteam.steam.steamclient.callbacks

class ConnectedCallback

class DisconnectedCallback
