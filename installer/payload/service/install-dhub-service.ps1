# Registers the DHub service with its WinSW wrapper (the setup program does the same steps itself).
param([string]$InstallDir = $PSScriptRoot, [string]$ServiceId = 'DHubService')
& (Join-Path $InstallDir ($ServiceId + '.exe')) install
