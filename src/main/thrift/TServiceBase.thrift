namespace java com.cyrarex.tcommon.thrift

service TServiceBase {
    bool ping()
}
