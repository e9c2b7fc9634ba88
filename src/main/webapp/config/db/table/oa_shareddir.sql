create table oa_shareddir
(
id int identity not null,
owner int null,
dir varchar(1000) null,
asname varchar(255) null,
shareto int null,
primary key (id)
)
