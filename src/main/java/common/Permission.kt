package common

class Permission(val name: String)
