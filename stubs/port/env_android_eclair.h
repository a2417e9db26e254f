// Stand-in for LevelDB's Android Env port for Eclair, which can't be had: an EnvWrapper that
// hands every call to the platform's default Env.
#ifndef STORAGE_LEVELDB_PORT_ENV_ANDROID_ECLAIR_H_
#define STORAGE_LEVELDB_PORT_ENV_ANDROID_ECLAIR_H_

#include "leveldb/env.h"

namespace leveldb {

class AndroidEclairEnv : public EnvWrapper {
 public:
  AndroidEclairEnv() : EnvWrapper(Env::Default()) {}
};

}  // namespace leveldb

#endif
