create table gcxm_part
(
id int identity not null,
project varchar(255) null,
fbgcbh varchar(255) null,
billno varchar(255) null,
part varchar(255) null,
primary key (id)
)
