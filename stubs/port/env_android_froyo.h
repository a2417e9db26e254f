// Stand-in for LevelDB's Android Env port for Froyo, which can't be had: an EnvWrapper that
// hands every call to the platform's default Env.
#ifndef STORAGE_LEVELDB_PORT_ENV_ANDROID_FROYO_H_
#define STORAGE_LEVELDB_PORT_ENV_ANDROID_FROYO_H_

#include "leveldb/env.h"

namespace leveldb {

class AndroidFroyoEnv : public EnvWrapper {
 public:
  AndroidFroyoEnv() : EnvWrapper(Env::Default()) {}
};

}  // namespace leveldb

#endif
