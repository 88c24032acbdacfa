# Stops and removes the DHub service; with -RemoveFiles also its folder (InstallDir is the Service folder).
param([string]$InstallDir = $PSScriptRoot, [string]$ServiceId = 'DHubService', [switch]$RemoveFiles)
Stop-Service -Name $ServiceId -Force -ErrorAction SilentlyContinue
sc.exe delete $ServiceId | Out-Null
if ($RemoveFiles) { Remove-Item -LiteralPath $InstallDir -Recurse -Force -ErrorAction SilentlyContinue }
