package io.nekohasekai.sagernet.validation
