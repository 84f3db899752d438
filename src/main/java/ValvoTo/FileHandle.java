package ValvoTo;

class FileHandle {
}
