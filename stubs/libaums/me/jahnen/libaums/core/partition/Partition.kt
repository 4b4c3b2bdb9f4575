// Stand-in for the libaums class of the same name, backed by a folder on this machine: the one
// partition of the drive, whose file system is null unless the drive's type is FAT32.
package me.jahnen.libaums.core.partition

import me.jahnen.libaums.core.fs.FileSystem

class Partition internal constructor(val fileSystem: FileSystem?)
