create table oa_dsn
(
id varchar(50) not null,
name varchar(255) null,
bz text null,
primary key (id)
)
