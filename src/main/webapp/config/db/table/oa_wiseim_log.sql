create table oa_wiseim_log
(
id int identity not null,
userid int null,
occurtime datetime null,
info text null,
address varchar(255) null,
primary key (id)
)
